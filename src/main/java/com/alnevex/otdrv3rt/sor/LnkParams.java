package com.alnevex.otdrv3rt.sor;

/** The link parameters block; SorBuilder creates it but writes no such block. */
public class LnkParams {
}
