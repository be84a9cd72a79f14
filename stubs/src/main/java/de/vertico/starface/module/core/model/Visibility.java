// Stands in for the host's module API (not the host): who may call a module function.
package de.vertico.starface.module.core.model;

public enum Visibility {
  Private
}
