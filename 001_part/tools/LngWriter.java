import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Writes the game's language files 001_part/src/main/resources/Res/<code>.lng from the plain
 * texts 001_part/tools/lng/<code>.txt: line N holds string N (89 lines, "-" where the game uses no
 * string), each stored with writeUTF in order, as Localization.loadLanguage reads them back.
 * Run from the project root: java 001_part/tools/LngWriter.java
 */
public class LngWriter {
    public static void main(String[] args) throws IOException {
        for (String code : new String[] { "en", "fr", "de", "es", "it" }) {
            List<String> lines = Files.readAllLines(Paths.get("001_part/tools/lng/" + code + ".txt"), StandardCharsets.UTF_8);
            if (lines.size() != 89) {
                throw new IllegalStateException(code + ".txt has " + lines.size() + " lines, not 89");
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream("001_part/src/main/resources/Res/" + code + ".lng"))) {
                for (String line : lines) {
                    out.writeUTF(line);
                }
            }
        }
    }
}
