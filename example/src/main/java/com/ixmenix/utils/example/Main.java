package com.ixmenix.utils.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example app under Robolectric, which hosts Android here.
 */
public class Main {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
