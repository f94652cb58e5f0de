package com.zenralix.doubleagent.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The engine removes a clone's files through paths whose parents are links, as /data/data is to /data/user/0. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IOUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTreeUnderALinkedParentIsRemovedAndALinkItselfIsNotFollowed() throws Exception {
        File real = tmp.newFolder("user");
        File tree = new File(real, "com.example.clone/files");
        assertTrue(tree.mkdirs());
        Files.write(new File(tree, "notes").toPath(), new byte[10]);
        File kept = tmp.newFolder("kept");
        Files.write(new File(kept, "keep").toPath(), new byte[10]);
        File data = new File(tmp.getRoot(), "data");
        Files.createSymbolicLink(data.toPath(), real.toPath());
        Files.createSymbolicLink(new File(tree, "shared").toPath(), kept.toPath());

        IOUtils.nativeRmDir(new File(data, "com.example.clone").getPath());

        assertFalse(new File(real, "com.example.clone").exists());
        assertTrue(new File(kept, "keep").exists());
    }
}
