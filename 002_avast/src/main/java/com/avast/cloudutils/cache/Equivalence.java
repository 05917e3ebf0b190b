package com.avast.cloudutils.cache;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Allows splitting a collection of objects into equivalence classes,
 * based on a symetric {@link EquivalenceFunction equivalence function}.
 */
public class Equivalence<E> {

    /**
     * Equivalence function between objects of type E.
     * Must be symetric (i.e. isEquivalent(object1,object2)==isEquivalent(object2,object1) for each pair of objects).
     * isEquivalent(x,x) should be true in order to make the problem less constrained.
     *
     * @param <E> type 
     */
    public interface EquivalenceFunction<E> {
        boolean isEquivalent(E object1, E object2);
    }
    
    private final EquivalenceFunction<E> function;
    
    public Equivalence(EquivalenceFunction<E> function) {
        this.function = function;
    }

    /**
     * Get the equivalence classes of this collection.
     * @param in collection with elements
     * @return collection of collections with elements split by equivalence
     */
    public Collection<Collection<E>> getEquivalenceClasses(Collection<E> in) {
        // Identity set, so elements that are equal but distinct are still grouped only through the
        // equivalence function.
        Set<E> used = Sets.newIdentityHashSet();
        Collection<Collection<E>> classes = new ArrayList<>();
        // Each unused element starts a class and pulls in every later unused element equivalent to
        // it; this is not transitive, so with a~b and b~c but not a~c, c ends up in its own class.
        // Cost is quadratic in the size of the collection.
        for (E o : in) {
            if (used.contains(o)) {
                continue;
            }
            List<E> equiv = new ArrayList<>();
            equiv.add(o);
            for (E o2 : in) {
                if (!used.contains(o2) && o2!=o && function.isEquivalent(o, o2)) {
                    equiv.add(o2);
                }
            }
            classes.add(equiv);
            used.addAll(equiv);
        }
        return classes;
    }
}
