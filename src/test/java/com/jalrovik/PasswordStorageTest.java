/*
 * Checks EncryptionService and Utils.replaceTextInFile without a Spring context.
 */
package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrovik.util.EncryptionService;
import com.jalrovik.util.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordStorageTest {

    private final EncryptionService encryptionService = new EncryptionService();

    @Test
    void encryptedPasswordDecryptsToThePasswordAndAnAlteredOneIsRefused() throws Exception {
        String encrypted = encryptionService.encrypt("uhfsecret");
        // Equal passwords encrypt differently because each call draws a new IV.
        assertThat(encrypted).isNotEqualTo(encryptionService.encrypt("uhfsecret"));
        assertThat(encryptionService.decrypt(encrypted)).isEqualTo("uhfsecret");

        byte[] altered = Base64.getDecoder().decode(encrypted);
        // Flipping the last bit changes the tag, so decrypt throws AEADBadTagException, a
        // BadPaddingException.
        altered[altered.length - 1] ^= 1;
        assertThatThrownBy(() -> encryptionService.decrypt(Base64.getEncoder().encodeToString(altered)))
                .isInstanceOf(BadPaddingException.class);
        // Empty input decodes to no bytes, below the 13 bytes the length check needs.
        assertThatThrownBy(() -> encryptionService.decrypt("")).isInstanceOf(IllegalBlockSizeException.class);
    }

    @Test
    void rewriteReplacesTheWholeLinesOfTheGivenKeysOnly(@TempDir Path directory) throws Exception {
        Path properties = directory.resolve("application.properties");
        Files.write(properties, List.of("abs.sysuser.username=uhfsystem", "abs.sysuser.password=uhfsecret",
                "abs.sysuser.encrypted.password=", "abs.language=EN"));

        // Keys are line prefixes, and each matching line is replaced whole: the password line
        // keeps only its key, while abs.sysuser.encrypted.password= does not start with
        // abs.sysuser.password= and gets only its own value.
        Utils.replaceTextInFile(Map.of("abs.sysuser.password=", "abs.sysuser.password=",
                "abs.sysuser.encrypted.password=", "abs.sysuser.encrypted.password=ENC"), properties.toString());

        assertThat(Files.readAllLines(properties)).containsExactly("abs.sysuser.username=uhfsystem", "abs.sysuser.password=",
                "abs.sysuser.encrypted.password=ENC", "abs.language=EN");
    }
}
