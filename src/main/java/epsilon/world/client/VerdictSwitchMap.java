/*
 * Builds a lookup table from CollisionResult ordinals to int labels and fills it once, in the
 * static initializer. FREE maps to 1, while COLLIDES and UNKNOWN take values resolved through the
 * same bootstrap-and-cache scheme that the block getters use, here with three slots. Code that
 * switches on a CollisionResult can index the array by ordinal to get its label; an ordinal with
 * no assignment keeps the default 0.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

class VerdictSwitchMap {
    /**
     * Sized from the enum's constant count when this class initializes, so each current ordinal
     * has a slot, which reads 0 until it is assigned.
     */
    static final int[] $SwitchMap$ac$epsilon$world$client$SuffocationScan$Verdict = new int[CollisionResult.values().length];

    static {
        // Each entry has its own try, so a constant missing at run time, which shows up as
        // NoSuchFieldError, leaves only that entry at 0.
        try {
            $SwitchMap$ac$epsilon$world$client$SuffocationScan$Verdict[CollisionResult.FREE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // linkedInt0 runs during class initialization, and a linkage error from it other than
            // NoSuchFieldError escapes the static initializer.
            $SwitchMap$ac$epsilon$world$client$SuffocationScan$Verdict[CollisionResult.COLLIDES.ordinal()] = linkedInt0();
        } catch (NoSuchFieldError e) {
        }
        try {
            // UNKNOWN's label comes from slot 2; if the constant fails, the same rule as for
            // COLLIDES applies.
            $SwitchMap$ac$epsilon$world$client$SuffocationScan$Verdict[CollisionResult.UNKNOWN.ordinal()] = linkedInt1();
        } catch (NoSuchFieldError e) {
        }
    }

    private static final class LinkageCache {
        /**
         * Three slots: 0 and 2 hold the two labels, and 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray(3);
        final Object value;
        final java.lang.LinkageError error;

        LinkageCache(Object v, java.lang.LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static LinkageCache keep(int slot, Object v, java.lang.LinkageError e) {
            // The first stored entry wins; a concurrent resolution returns that entry instead of
            // its own.
            cells.compareAndSet(slot, null, new LinkageCache(v, e));
            return cells.get(slot);
        }

        Object get() {
            // Cached failures are rethrown on every read rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Checks that the bootstrap takes a Lookup first and at least two parameters.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Forces the bootstrap result to args[2], which is int.class for both labels.
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error throwable) {
                throw throwable;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a CallSite whose target type equals args[2].
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (java.lang.Error throwable) {
                throw throwable;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective failure into the LinkageError of the same kind, defaulting to
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)e.getCause();
            }
            java.lang.LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Chains the underlying cause, or the reflective exception itself when there is none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    /**
     * Caches in slot 1 the static method a on BootstrapHost, found with the linkedType signature;
     * both labels resolve through this handle.
     */
    private static java.lang.invoke.MethodHandle linkedHandle() {
        LinkageCache cache = LinkageCache.cells.get(1);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle target = callerLookup.findStatic(BootstrapHost.class, "a", linkedType());
                cache = LinkageCache.keep(1, target, null);
            } catch (ReflectiveOperationException e) {
                cache = LinkageCache.keep(1, null, LinkageCache.failure(e));
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(1, null, carrier);
            }
        }
        return (java.lang.invoke.MethodHandle)cache.get();
    }

    /**
     * The same five-parameter bootstrap signature used by the block getters.
     */
    private static java.lang.invoke.MethodType linkedType() {
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{
            java.lang.invoke.MethodHandles.Lookup.class,
            String.class,
            Class.class,
            long.class,
            int.class
        });
    }

    /**
     * Resolves COLLIDES's label once into slot 0; a LinkageError is cached and rethrown instead.
     */
    private static int linkedInt0() {
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(0, LinkageCache.constant(linkedHandle(), callerLookup, "a", int.class, 4600739534380607606L, 365551810), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(0, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Resolves UNKNOWN's label once into slot 2, following the same caching rules as linkedInt0.
     */
    private static int linkedInt1() {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(2, LinkageCache.constant(linkedHandle(), callerLookup, "b", int.class, 3938011286562267011L, -1468983443), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(2, null, carrier);
            }
        }
        return (Integer)cache.get();
    }
}
