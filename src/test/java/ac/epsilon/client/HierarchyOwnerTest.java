package ac.epsilon.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HierarchyOwnerTest {
    static class Base {
        void hook(int value) {
        }
    }

    static class Overrides extends Base {
        @Override
        void hook(int value) {
        }
    }

    static class Inherits extends Overrides {
    }

    static class Overloads extends Base {
        void hook(long value) {
        }
    }

    @Test
    void matchesOnlyClassesBelowTheTargetThatOverrideTheMethod() {
        HierarchyOwner owner = new HierarchyOwner(Base.class, "hook", int.class);
        assertTrue(owner.matches(new Overrides()));
        assertTrue(owner.matches(new Inherits()));
        assertFalse(owner.matches(new Base()));
        assertFalse(owner.matches(new Overloads()));
        assertFalse(owner.matches("not a Base"));
    }
}
