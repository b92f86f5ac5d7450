/*
 * Declares an empty interface; implementing it adds no methods or state.
 */
package com.welberen.m.authenticator.common;

public interface Tag {
}
