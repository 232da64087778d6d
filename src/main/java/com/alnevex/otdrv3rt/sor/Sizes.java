package com.alnevex.otdrv3rt.sor;

/** Byte counts of the blocks' fields as CppUtil.memcpy writes them. */
class Sizes {
	/** Each string takes its bytes and a NUL. */
	static int of(String... strings) {
		int size = 0;
		for (String s : strings) size += s.getBytes().length + 1;
		return size;
	}
}
