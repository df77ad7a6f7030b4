package example;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import jira.standin.Host;

import java.io.File;

/**
 * The start: boots the stand-in Jira with JMWE loaded from its descriptor, then runs each Groovy script named on the
 * command line with the host's facade bound as {@code jira}.
 */
public class ExampleHost {
    public static void main(String[] args) throws Exception {
        try (Host host = Host.boot()) {
            for (String script : args) {
                Binding binding = new Binding();
                binding.setVariable("jira", host);
                new GroovyShell(ExampleHost.class.getClassLoader(), binding).evaluate(new File(script));
            }
        }
    }
}
