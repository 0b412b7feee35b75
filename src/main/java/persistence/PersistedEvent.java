/*
 * An immutable stored event holding a row id, its transport context and the event, with value
 * equality, hashing and a readable toString. It implements the library PersistedEvent's accessors.
 */
package persistence;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

final class PersistedEvent
    extends com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent {
  private final long eventId;
  private final TransportContext transportContext;
  private final EventInternal event;

  /**
   * eventId may be any long, but a null context or event throws NullPointerException naming the
   * field, so the getters never return null.
   */
  PersistedEvent(long eventId, TransportContext transportContext, EventInternal event) {
    this.eventId = eventId;
    if (transportContext == null) {
      throw new NullPointerException("Null transportContext");
    }
    this.transportContext = transportContext;
    if (event == null) {
      throw new NullPointerException("Null event");
    }
    this.event = event;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equal to any stored event (the library's PersistedEvent) with the same id, context and
    // event, not only another one of this class.
    if (o instanceof com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent) {
      com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent that =
          (com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent) o;
      return (this.eventId == that.getId())
          && (this.transportContext.equals(that.getTransportContext()))
          && (this.event.equals(that.getEvent()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes id, context and event in that order, multiplying by 1000003 before each XOR, so events
    // that are equal under equals hash alike.
    int h$ = 1;
    h$ *= 1000003;
    // Folds the 64-bit id into 32 bits by XORing its high and low halves; for id 5 this step gives
    // 1000003 ^ 5 = 1000006 before the next multiply.
    h$ ^= (int) ((eventId >>> 32) ^ eventId);
    h$ *= 1000003;
    h$ ^= transportContext.hashCode();
    h$ *= 1000003;
    h$ ^= event.hashCode();
    return h$;
  }

  @Override
  public EventInternal getEvent() {
    return event;
  }

  @Override
  public long getId() {
    return eventId;
  }

  @Override
  public TransportContext getTransportContext() {
    return transportContext;
  }

  @Override
  public String toString() {
    return "PersistedEvent{"
        + "id="
        + eventId
        + ", "
        + "transportContext="
        + transportContext
        + ", "
        + "event="
        + event
        + "}";
  }
}
