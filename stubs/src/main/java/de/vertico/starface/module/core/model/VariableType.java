// Stands in for the host's module API (not the host): the type of a module variable.
package de.vertico.starface.module.core.model;

public enum VariableType {
  STRING, NUMBER, BOOLEAN, FILE_RESOURCE
}
