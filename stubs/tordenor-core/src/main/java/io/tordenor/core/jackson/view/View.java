/*
 * Stand-in for the io.tordenor core library (not served): the Jackson view markers the DTOs use.
 */
package io.tordenor.core.jackson.view;

public interface View {
    interface List extends View {
    }

    interface Page extends View {
    }

    interface Info extends View {
    }
}
