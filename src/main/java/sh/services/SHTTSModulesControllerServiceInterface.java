package sh.services;

import sh.connections.SHModuleInterface;

/**
 * Interface of the service that selects the module for a speech engine.
 */
public interface SHTTSModulesControllerServiceInterface
{
   public String[] getTTSEngineIdentifiers();
   public boolean selectTTSModule(String engineIdentifier);
   public SHModuleInterface getSelectedTTSModule();
   public String getSelectedTTSModuleEngineIdentifier();
}
