/*
 * A three-argument form of Consumer whose andThen runs this consumer and then a second one with
 * the same three arguments.
 */
package com.calnelor.elephant.image.core.business.application.push.download;

import java.util.Objects;

@FunctionalInterface
public interface DownloadConsumer<T, I, O> {
    void accept(T t, I i, O o);

    default DownloadConsumer<T,I,O> andThen(DownloadConsumer<? super T,? super I,? super O> after) {
        // A null follower is rejected when chaining, not later when the chain runs.
        Objects.requireNonNull(after);
        return (t, i, o)->{
            this.accept(t, i, o);
            after.accept(t, i, o);
        };
    }
}
