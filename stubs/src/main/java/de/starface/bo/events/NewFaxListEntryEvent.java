// Stands in for the host's event (not the host): published when a fax list entry is added.
package de.starface.bo.events;

import de.starface.integration.uci.java.v30.types.FaxListEntry;

public class NewFaxListEntryEvent {

  private final FaxListEntry faxListEntry;

  public NewFaxListEntryEvent(final FaxListEntry faxListEntry) {
    this.faxListEntry = faxListEntry;
  }

  public FaxListEntry getFaxListEntry() {
    return faxListEntry;
  }

  @Override
  public String toString() {
    return "NewFaxListEntryEvent[" + faxListEntry + "]";
  }
}
