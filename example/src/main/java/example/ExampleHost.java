package example;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import jira.standin.Host;

import java.io.File;

/**
 * The start: boots the stand-in Jira with JMWE loaded from its descriptor, then runs each Groovy script named on the
 * command line with the host's facade bound as {@code jira}. A script that fails has its error and line printed while
 * the host is still up (Groovy builds some messages lazily, from classes gone once it closes), and the run exits 1.
 */
public class ExampleHost {
    public static void main(String[] args) throws Exception {
        boolean failed = false;
        // The host closes only after the loop, so errors are printed while it is still up.
        try (Host host = Host.boot()) {
            for (String script : args) {
                // Each script gets its own Binding, so variables do not carry over between
                // scripts.
                Binding binding = new Binding();
                binding.setVariable("jira", host);
                try {
                    new GroovyShell(ExampleHost.class.getClassLoader(), binding).evaluate(new File(script));
                } catch (Exception | AssertionError e) {
                    System.err.println(script + scriptLine(e, new File(script).getName()) + ": " + e);
                    failed = true;
                    // The first failure stops the run, and later scripts are skipped.
                    break;
                }
            }
        }
        // The exit comes after the try, so the host has closed first.
        if (failed) {
            System.exit(1);
        }
    }

    /** ":line" of the script's frame where the error was thrown, or nothing (e.g. a compile error names its line). */
    private static String scriptLine(Throwable e, String fileName) {
        // The first frame from the script's file gives the line. If no frame matches, the result
        // is empty.
        for (StackTraceElement frame : e.getStackTrace()) {
            if (fileName.equals(frame.getFileName())) {
                return ":" + frame.getLineNumber();
            }
        }
        return "";
    }
}
