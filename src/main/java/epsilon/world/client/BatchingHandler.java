/*
 * Collects client events that belong to a known sequence into one open ChunkManager batch, and
 * hands every other packet straight to the WorldPacketProcessor after flushing that batch, so
 * batched events are processed before any later packet. handle routes each packet, handleSequenced
 * opens or extends the batch, and flush or close end it. The batch and batchId fields are the
 * state they share, and at most one batch is open at a time. The private int helpers resolve
 * values through a static method on BootstrapHost and cache each result, or its failure, in the
 * nested Linkage cells.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientContext;
import ac.epsilon.ClientEvent;
import ac.epsilon.Packet;
import ac.epsilon.PacketListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class BatchingHandler implements PacketListener {

  /**
   * Supplies new batches, the batch limit and the direct path for unbatched packets; the
   * constructor rejects a null processor, while context is stored unchecked.
   */
  final WorldPacketProcessor batchFactory;
  private final ClientContext context;

  /**
   * The open batch, or null when none is open; batchId is the sequence id it was opened for and
   * only means something while batch is non-null.
   */
  private ChunkManager batch;
  private int batchId;

  BatchingHandler(WorldPacketProcessor batchFactory, ClientContext context) {
    this.batchFactory = Objects.requireNonNull(batchFactory);
    this.context = context;
  }

  @Override
  public void handle(Packet packet) {
    handled: {
      if (packet instanceof ClientEvent) {
        if (flagA() == 0) {
          while (true) {
            if (flagA() == 0) break;
          }
        }
        ClientEvent event = (ClientEvent) packet;
        // Only events whose sequence id the context already knows are batched; an unknown id falls
        // through to the flush-and-apply path like any other packet.
        if (context.sequences.find(event.sequenceId()) != null) {
          handleSequenced(event);
          // The limit is checked after the event has been added; once the batch no longer fits, it
          // is flushed and the next sequenced event opens a fresh one.
          if (!batch.fits(batchId, batchFactory.batchLimit())) {
            if (flagD() == 0) {
              while (true) {
                if (flagB() == 0) break;
              }
            }
            flush();
          }
          break handled;
        }
      }
      // Flushing first keeps order: events already batched are processed and committed before this
      // packet reaches the processor.
      flush();
      batchFactory.apply(context, packet);
      if (flagC() != 0) {
        return;
      }
    }
    while (true) {
      if (flagD() == 0) break;
    }
  }

  /**
   * Because a different id flushes the open batch first, every event in a batch carries the
   * batch's own id; for ids 7, 7, 9 the first opens batch 7, the second extends it, and the third
   * flushes it and opens batch 9.
   */
  private void handleSequenced(ClientEvent packet) {
    int id = packet.sequenceId();
    checked: {
      if (batch != null) {
        if (flagA() == 0) {
          while (true) {
            if (flagC() == 0) break;
          }
        }
        // a different sequence ends the current batch
        if (batchId != id) {
          flush();
          if (flagD() != 0) {
            break checked;
          }
        }
      }
      while (true) {
        if (flagB() == 0) break;
      }
    }
    if (batch == null) {
      if (flagC() == 0) {
        while (true) {
          if (flagB() == 0) break;
        }
      }
      // The new batch is tagged with this id before the event is added, so the next event's id can
      // be compared against batchId.
      batch = batchFactory.openBatch(context);
      batch.batched = true;
      batchId = id;
    } else {
      // Reached only when the open batch already has this id, since a batch with a different id
      // was flushed above.
      batch.extend(id);
      if (flagA() != 0) {
        batch.sequence(id).add(packet);
        return;
      }
    }
    while (true) {
      if (flagD() == 0) break;
    }
    batch.sequence(id).add(packet);
  }

  /**
   * Does nothing when no batch is open, so handle can call it before every unbatched packet.
   */
  public void flush() {
    if (batch == null) {
      return;
    }
    // The field is cleared before processing, so a re-entrant or failed flush cannot process the
    // same batch twice. close() runs even when process() or commit() throws, and commit() is
    // skipped if process() fails.
    ChunkManager pending = batch;
    batch = null;
    try {
      pending.process();
      pending.commit();
    } finally {
      pending.close();
    }
  }

  /**
   * Discards the open batch without process or commit, unlike flush; a second call, or a call with
   * no batch, does nothing.
   */
  public void close() {
    if (batch == null) {
      return;
    }
    batch.close();
    batch = null;
  }

  /**
   * Each int helper resolves its value once through constant with the shared bootstrap handle and
   * stores it in its own cell; a LinkageError is stored too, so later calls rethrow it instead of
   * retrying.
   */
  private static int flagA() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4690536525647641372L, 641204441), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Looks up the static method a on BootstrapHost with the type from bootstrapType and caches it
   * in cell 1 for every helper; reflective failures are turned into LinkageErrors by failure
   * before being cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static int flagD() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5295672585753126191L, 587164559), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int flagB() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3500603790166701918L, -1543360628), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int flagC() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5966884980493022957L, -93319088), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  // Caches each resolved bootstrap value (or its linkage failure) in its own cell.
  private static final class Linkage {
    /**
     * One cell per cached value, indexed by the constant each helper passes; five cells cover
     * indices 0 through 4.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets the first stored result win; a thread that loses the race returns the
     * winner's Linkage, so all callers see the same value or error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup, calls it, and passes the result
     * through an identity handle of the type in arguments[2], so a result that cannot convert to
     * that type throws; any non-Error throwable becomes a BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * An existing LinkageError cause is returned unchanged; otherwise IllegalAccess, NoSuchMethod
     * and NoSuchField exceptions get their Error counterparts, anything else an
     * IncompatibleClassChangeError, with the cause, or the exception itself, attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
