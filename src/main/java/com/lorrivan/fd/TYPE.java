/*
 * Kinds of brace scope: named namespace, class, or anything else.
 */
package com.lorrivan.fd;

enum TYPE {
    NAMESPACE,
    CLASS,
    OTHER
}
