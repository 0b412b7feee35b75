package persistence;

import transport.TransportContext;
import transport.TransportEvent;

/**
 * Immutable stored event. The constructor rejects null context and event, so equals and hashCode
 * never see nulls.
 */
final class PersistedEvent extends StoredEvent {
  private final long eventId;
  private final TransportContext transportContext;
  private final TransportEvent event;

  PersistedEvent(long eventId, TransportContext transportContext, TransportEvent event) {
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
    // Equal to any StoredEvent with the same id, context and event, not only another
    // PersistedEvent.
    if (o instanceof StoredEvent) {
      StoredEvent that = (StoredEvent) o;
      return (this.eventId == that.getEventId())
          && (this.transportContext.equals(that.getTransportContext()))
          && (this.event.equals(that.getEvent()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds the long id into an int by XORing its halves. For example, (1L << 32) | 5 gives 1 ^ 5
    // = 4.
    h$ ^= (int) ((eventId >>> 32) ^ eventId);
    h$ *= 1000003;
    h$ ^= transportContext.hashCode();
    h$ *= 1000003;
    h$ ^= event.hashCode();
    return h$;
  }

  @Override
  public TransportEvent getEvent() {
    return event;
  }

  @Override
  public long getEventId() {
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
