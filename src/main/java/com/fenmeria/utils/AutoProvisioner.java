package com.fenmeria.utils;

/*
 * Placeholder class.
 */
public class AutoProvisioner {
}
