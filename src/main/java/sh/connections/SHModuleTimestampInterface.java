package sh.connections;

/**
 * Interface of the timing settings shared by a client's modules.
 */
public interface SHModuleTimestampInterface
{
}
