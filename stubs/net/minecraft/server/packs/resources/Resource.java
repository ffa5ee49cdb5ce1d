package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for Minecraft's resource: one pack's copy of a file. */
public record Resource(String sourcePackId, Path file) {

    public InputStream open() throws IOException {
        return Files.newInputStream(file);
    }

    public BufferedReader openAsReader() throws IOException {
        return Files.newBufferedReader(file, StandardCharsets.UTF_8);
    }
}
