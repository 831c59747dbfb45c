/*
 * Holds one brace scope's kind and, where it has one, its name.
 */
package com.lorrivan.fd;

class Decl {
    public TYPE type;
    public String name;
}
