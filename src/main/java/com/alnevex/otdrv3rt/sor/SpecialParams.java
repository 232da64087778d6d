package com.alnevex.otdrv3rt.sor;

/** The vendor block; SorBuilder creates it but writes no such block. */
public class SpecialParams {
}
