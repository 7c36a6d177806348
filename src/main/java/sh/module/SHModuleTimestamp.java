package sh.module;

import sh.connections.SHModuleTimestampInterface;

/**
 * Timing settings shared by the modules of one client.
 */
public class SHModuleTimestamp implements SHModuleTimestampInterface
{
}
