package com.weldarex.d2link;

import static org.junit.Assert.*;

import org.junit.Test;

public class HuffmanTest {
	@Test
	public void uncompressGivesBackTheInput() throws Exception {
		byte[] text = "<M MID=\"0612101530\"><S>Pickup</S>\r\nLoad 42 ready at dock 7!</M>".getBytes("US-ASCII");
		Huffman h = new Huffman();
		byte[] packed = h.compress(text);
		assertTrue(packed.length < text.length);
		assertArrayEquals(text, h.uncompress(packed));

		// "!" has a 15-bit code, so its output is longer than its input.
		byte[] rare = "!".getBytes("US-ASCII");
		assertArrayEquals(rare, h.uncompress(h.compress(rare)));
	}
}
