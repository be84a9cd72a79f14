// Stands in for the host's module API (not the host): a module function that the host runs.
package de.vertico.starface.module.core.runtime;

public interface IBaseExecutable {

  void execute(IRuntimeEnvironment context) throws Exception;
}
