package com.ixtenor.pixelmaster;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourceLoaderTest {
	@Test
	public void chunksAreFoundByNameAndASearchWithoutResetResumes() {
		ResourceLoader loader = new ResourceLoader(null);
		ResourceLoader.currentPath = "/gfx.resource";
		// Flags 0 put the PNG signature ahead of the 25-byte IHDR chunk.
		assertEquals(33, loader.findChunk("tiles.ihdr", (byte) 0, true));
		assertEquals(137 - 256, ResourceLoader.buffer[0]);
		assertEquals('I', ResourceLoader.buffer[12]);
		assertEquals(22, ResourceLoader.buffer[19]);
		// The palette comes after the header, so the resumed search finds it.
		assertEquals(12 + 36 * 3, loader.findChunk("tiles.plte", (byte) 1, false));
		assertEquals('P', ResourceLoader.buffer[4]);
		// An entry before the resume point is not found without a reset, but is with one.
		assertEquals(-1, loader.findChunk("pointers.ihdr", (byte) 0, false));
		assertEquals(33, loader.findChunk("pointers.ihdr", (byte) 0, true));
		assertEquals(-1, loader.findChunk("nosuchchunk", (byte) 2, true));
		// The maps are raw bytes.
		ResourceLoader.currentPath = "/maps.resource";
		assertEquals(40 * 28, loader.findChunk("world.m3", (byte) 8, true));
		assertEquals(10, ResourceLoader.buffer[0]);
		loader.release(15);
		assertEquals(0, ResourceLoader.bytesLoaded);
	}
}
