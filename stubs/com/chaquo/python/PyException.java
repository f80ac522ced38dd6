// Stand-in for Chaquopy's com.chaquo.python.PyException: a Python exception seen from Java, its message "Type: text".
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
