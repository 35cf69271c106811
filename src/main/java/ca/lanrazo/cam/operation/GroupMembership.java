package ca.lanrazo.cam.operation;

import java.beans.PropertyChangeListener;

import javax.annotation.Nullable;

/**
 * The child-side half of {@link OperationGroup}: how a child learns which
 * group it belongs to, and the {@link java.beans.PropertyChangeListener}
 * wiring the group uses to react to child changes. The group's own
 * bookkeeping (the children list, reorder, notification) stays on
 * {@code OperationGroup} itself.
 */
final class GroupMembership {

    private GroupMembership() {
    }

    @Nullable
    static OperationGroup parentOf(Operation operation) {
        // Operations outside the AbstractOperation hierarchy have no parent and cannot be
        // attached; all four helpers silently do nothing for them.
        return operation instanceof AbstractOperation base ? base.getParentGroup() : null;
    }

    static void setParent(Operation operation, @Nullable OperationGroup group) {
        if (operation instanceof AbstractOperation base) {
            base.setParentGroup(group);
        }
    }

    static void attach(Operation operation, PropertyChangeListener listener) {
        if (operation instanceof AbstractOperation base) {
            base.addPropertyChangeListener(listener);
        }
    }

    static void detach(Operation operation, PropertyChangeListener listener) {
        if (operation instanceof AbstractOperation base) {
            base.removePropertyChangeListener(listener);
        }
    }
}
