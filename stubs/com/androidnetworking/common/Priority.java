// Stand-in for Fast Android Networking (com.androidnetworking), written for this project.
package com.androidnetworking.common;

/** Request priority. Kept on the request only; requests run in the order they are made. */
public enum Priority {
    /**
     * The real enum also has LOW, MEDIUM and IMMEDIATE.
     */
    HIGH
}
