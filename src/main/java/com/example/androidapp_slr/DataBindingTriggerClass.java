package com.example.androidapp_slr;

/**
 * Empty class used to trigger the data binding code generation.
 */
public class DataBindingTriggerClass {
}
