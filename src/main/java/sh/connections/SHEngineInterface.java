package sh.connections;

/**
 * Interface of an engine as the modules see it: the connector's calls, passed through an engine
 * filter.
 */
public interface SHEngineInterface extends SHEngineConnectorInterface
{
}
