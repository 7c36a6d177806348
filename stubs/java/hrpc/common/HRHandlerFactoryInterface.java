/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.common;

/**
 * Makes one handler for each connection a server accepts.
 */
public interface HRHandlerFactoryInterface
{
   public HRHandlerInterface getNewInstance();
}
