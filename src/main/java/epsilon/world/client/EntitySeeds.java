/*
 * Seeds the random generators of levels and entities by folding fixed salts, UUID halves, tick
 * count and game time through RandomSupport.mixStafford13, so equal inputs give equal seeds.
 * seedEntityEffects reseeds an entity and then draws from it, either to pick a zombie villager's
 * profession or before passing a lightning bolt to EntityStateCodec.randomizeBolt.
 * seedEntityAndLevel also chains the entity's seed into the level's seed. Each salt comes from a
 * constantLongN or constantIntN method, which resolves it once through a static bootstrap method
 * on BootstrapHost. LinkCell caches that value, or the LinkageError raised, in a shared atomic
 * array.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.RandomSupport;

/**
 * Derives deterministic random seeds for levels and entities.
 */
final class EntitySeeds {
    /**
     * Both are resolved during class initialization, so a LinkageError here fails that
     * initialization, and later uses of EntitySeeds then fail with NoClassDefFoundError.
     */
    private static final long seedSalt = constantLong0();
    private static final long seedMask = constantLong1();

    private EntitySeeds() {
    }

    /**
     * The seed depends only on the constantLong2 salt and the game time, so two calls at game time
     * 1200 both reseed with mixStafford13(salt ^ 1200) and give the level the same sequence.
     */
    static void seedLevel(Level level) {
        var seed = RandomSupport.mixStafford13(constantLong2() ^ level.getGameTime());
        level.getRandom().setSeed(seed);
    }

    /**
     * Folds four inputs in turn, mixing after each XOR: the constantLong3 salt with the UUID's
     * high half, then the low half, then tickCount (sign-extended from int), then game time. The
     * same entity reseeded within one tick gets the same seed, and a new tickCount or game time
     * gives a new one.
     */
    static void seedEntity(Entity entity) {
        var random = entity.getRandom();
        var identifier = entity.getUUID();
        var seed = RandomSupport.mixStafford13(
                constantLong3() ^ identifier.getMostSignificantBits()
        );
        seed = RandomSupport.mixStafford13(
                seed ^ identifier.getLeastSignificantBits()
        );
        seed = RandomSupport.mixStafford13(
                seed ^ entity.tickCount
        );
        seed = RandomSupport.mixStafford13(
                seed ^ entity.level().getGameTime()
        );
        random.setSeed(seed);
    }

    /**
     * seedEntity runs first, so the draws below depend only on UUID, tick count and game time.
     */
    static void seedEntityEffects(Entity entity) {
        seedEntity(entity);
        villager:
        {
            if (entity instanceof ZombieVillager zombie) {
                if (constantInt4() == 0) while (constantInt5() != 0) {
                }
                // The profession is drawn with the zombie's freshly seeded random, so a given
                // zombie at a given tick gets the same one. If the registry yields none, the
                // villager data is left unchanged.
                BuiltInRegistries.VILLAGER_PROFESSION.getRandom(zombie.getRandom()).ifPresent(profession ->
                        zombie.setVillagerData(zombie.getVillagerData().withProfession(profession))
                );
                if (constantInt4() != 0) break villager;
            }
            while (constantInt6() != 0) {
            }
        }
        if (entity instanceof LightningBolt bolt) {
            if (constantInt7() == 0) while (constantInt7() != 0) {
            }
            EntityStateCodec.randomizeBolt(bolt);
            if (constantInt5() != 0) return;
        }
        while (constantInt6() != 0) {
        }
    }

    /*
     * Seeds the entity's random, then seeds the level's random from the
     * game time mixed with the entity seed.
     */
    static void seedEntityAndLevel(Entity entity) {
        // Same four steps as seedEntity, but starting from constantLong8 rather than
        // constantLong3.
        var identifier = entity.getUUID();
        var seed = RandomSupport.mixStafford13(
                constantLong8() ^ identifier.getMostSignificantBits()
        );
        seed = RandomSupport.mixStafford13(
                seed ^ identifier.getLeastSignificantBits()
        );
        seed = RandomSupport.mixStafford13(
                seed ^ entity.tickCount
        );
        seed = RandomSupport.mixStafford13(
                seed ^ entity.level().getGameTime()
        );
        entity.getRandom().setSeed(seed);
        var level = entity.level();
        // The level seed mixes the constantLong9 salt with game time and then mixes in the entity
        // seed, so within one tick the level's sequence still varies with the entity's seed.
        var levelSeed = RandomSupport.mixStafford13(
                constantLong9() ^ level.getGameTime()
        );
        levelSeed = RandomSupport.mixStafford13(
                levelSeed ^ seed
        );
        level.getRandom().setSeed(levelSeed);
    }

    /**
     * Resolves in cell 0 by passing this class's lookup, the name "a", long.class and the two
     * numbers below to LinkCell.constant. A LinkageError, including one from bootstrapHandle, is
     * cached instead and rethrown by get on every later call. Each constant method uses its own
     * id.
     */
    private static long constantLong0() {
        var id = 0;
        var identifier = 6219943766146555050L;
        var expected = 1032408014;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (long) result.get();
    }

    /**
     * Cell 1 caches the handle to BootstrapHost's static method a; failure converts a reflective
     * exception into the matching LinkageError first.
     */
    private static MethodHandle bootstrapHandle() {
        var id = 1;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                result = LinkCell.keep(id, null, LinkCell.failure(thrown));
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * The parameter order matches what the constant methods pass: lookup, name, type, identifier
     * and expected.
     */
    private static MethodType bootstrapType() {
        var parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static long constantLong1() {
        var id = 2;
        var identifier = -6134808351531770832L;
        var expected = -569679221;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (long) result.get();
    }

    private static long constantLong2() {
        var id = 3;
        var identifier = 2033133207715431044L;
        var expected = -1338324696;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (long) result.get();
    }

    private static long constantLong3() {
        var id = 4;
        var identifier = -1581419677545020407L;
        var expected = -1179881526;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (long) result.get();
    }

    private static int constantInt4() {
        var id = 5;
        var identifier = 1586446394129128803L;
        var expected = 1396390097;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (int) result.get();
    }

    private static int constantInt5() {
        var id = 6;
        var identifier = 4790432893656204418L;
        var expected = -889040549;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (int) result.get();
    }

    private static int constantInt6() {
        var id = 7;
        var identifier = 9062543264424402769L;
        var expected = 1058115808;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (int) result.get();
    }

    private static int constantInt7() {
        var id = 8;
        var identifier = 6279542287661542290L;
        var expected = 1457059821;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (int) result.get();
    }

    private static long constantLong8() {
        var id = 9;
        var identifier = 7243720225148735532L;
        var expected = -1104447107;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (long) result.get();
    }

    private static long constantLong9() {
        var id = 10;
        var identifier = -2257712314369998154L;
        var expected = 868409904;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (long) result.get();
    }

    /**
     * Holds a resolved value or the error its resolution raised; the 11 slots match ids 0 to 10,
     * with id 1 used by bootstrapHandle.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored for an id, and the get that follows
            // returns that cell, so threads racing on one id all see the same value or error.
            cells.compareAndSet(id, null, new LinkCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) throw new ClassCastException();
                if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                var type = bootstrap.type();
                // A handle with fewer than two parameters or a non-Lookup first parameter is
                // refused before it is invoked.
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] is the requested type; passing the Object result through identity of
                // that type unboxes it for long.class or int.class, and an unconvertible value
                // throws ClassCastException.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A wrapped LinkageError is returned as it is. Otherwise NoSuchMethodException maps to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, IllegalAccessException to
         * IllegalAccessError and anything else to IncompatibleClassChangeError. The message is
         * kept, and the cause is the underlying cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError error) return error;
            var result = cause instanceof IllegalAccessException
                ? new IllegalAccessError(cause.getMessage())
                : new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
