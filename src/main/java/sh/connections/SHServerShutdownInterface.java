package sh.connections;

/**
 * Interface of the handler that shuts the server down.
 */
public interface SHServerShutdownInterface
{
   /**
    * Shuts the server down; takes no arguments and reports no result.
    */
   public void shutdown();
}
