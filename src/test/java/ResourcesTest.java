/*
 * Gathers every text id and image id the game uses and checks that each one resolves. Ids come
 * from two sources: literal numbers found by regex in the game's source files, and id tables read
 * from game fields. Every text is then looked up in each language, and every image is loaded once.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every text id the game reads exists in every language, and every image it loads is found. */
public class ResourcesTest {
    /**
     * Each match adds the number in group 1, so only literal decimal arguments are found; ids
     * computed at run time must come from the tables instead.
     */
    private static void collect(Set<Integer> ids, String source, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(source);
        while (m.find()) {
            ids.add(Integer.parseInt(m.group(1)));
        }
    }

    /**
     * An int[] adds its ids; anything else is cast to Object[] and each row is handled in turn, so
     * int[][] and deeper nestings flatten the same way.
     */
    private static void collect(Set<Integer> ids, Object table) {
        if (table instanceof int[]) {
            for (int id : (int[]) table) {
                ids.add(id);
            }
        } else {
            for (Object row : (Object[]) table) {
                collect(ids, row);
            }
        }
    }

    @Test
    public void everyTextAndImageTheGameReadsExists() throws Exception {
        GameDriver.start(GameDriver.newHome());
        Set<Integer> texts = new TreeSet<Integer>();
        Set<Integer> images = new TreeSet<Integer>();
        // Only the files directly inside src/main/java are read.
        for (File file : new File("src/main/java").listFiles()) {
            String source = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            collect(texts, source, "getText\\((\\d+)\\)");
            collect(texts, source, "setMenuItem\\(\\d+, (\\d+)");
            collect(images, source, "loadImage\\((\\d+)\\)");
        }
        for (String name : new String[]{"nameKeys", "hintKeys", "hintTextIds"}) {
            collect(texts, GameDriver.field(DCloop3d.class, name));
        }
        for (String name : new String[]{"imageIds", "trackImageIds", "keyIconIds", "birdImageIds"}) {
            collect(images, GameDriver.field(DCloop3d.class, name));
        }
        for (String name : new String[]{"spectatorImageIds", "backdropImageIds"}) {
            collect(images, GameDriver.field(TrackListener.class, name));
        }
        // These lower bounds fail the test if the scan or the tables come back nearly empty.
        assertTrue(texts.size() > 150 && images.size() > 60);
        String[][] languages = Platform.getOptionTable();
        assertTrue(languages.length >= 2);
        for (int language = 0; language < languages.length; language++) {
            Platform.setLanguage(language);
            for (int id : texts) {
                // The first column of each option table row names the language in the failure
                // message.
                assertTrue("text " + id + " of " + languages[language][0], Platform.getText(id).length() > 0);
            }
        }
        for (int id : images) {
            assertNotNull("image " + id, Platform.loadImage(id));
        }
    }
}
