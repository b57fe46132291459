/*
 * Stand-in for the io.tordenor data library (not served): the revision type of the tenant
 * service's company history pages; no caller reads its members.
 */
package io.tordenor.data.jpa.envers.domain;

public class ComparedRevision<T, N> {
}
