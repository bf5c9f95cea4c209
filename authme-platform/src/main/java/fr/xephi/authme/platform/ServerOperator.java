package fr.xephi.authme.platform;

/**
 * A command sender that may be a server operator.
 */
public interface ServerOperator {

    /** Whether this sender has operator privileges. */
    boolean isOp();
}
