package com.ixdenor.analytics.mobile.rel;

/**
 * An interface to represent an object factory that can create two kinds of objects: a real one
 * and a NoOp one (NoOp stands for No Operation).
 * @param <T> The type of object being created.
 */
interface ObjectFactory<T> {
    /**
     * Can throw an exception
     */
    T create() throws MoatException;

    /**
     * Should not throw an exception
     */
    T createNoOp();
}
