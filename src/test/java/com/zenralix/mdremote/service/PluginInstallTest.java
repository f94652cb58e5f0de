package com.zenralix.mdremote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zenralix.mdremote.common.IPackageManager2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * An APK file installed into a clone user through the engine's package manager binder. The
 * signer's certificate is handed over first: the host cannot collect it from the APK here
 * (Robolectric on JDK 17 runs neither the native zip reader of v1 signatures nor the memory-mapped
 * digests of v2/v3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginInstallTest {
    public static final String PACKAGE = "com.example.clone";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
    }

    /** Makes clone.apk (one launcher activity, version 3) with aapt, and a signer's certificate. */
    public static Signature buildApk(File dir) throws Exception {
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + PACKAGE + "\" android:versionCode=\"3\">"
                + "<application android:hasCode=\"false\"><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity></application></manifest>").getBytes(StandardCharsets.UTF_8));
        run(dir, "aapt", "package", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", "clone.apk");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(dir, keytool, "-genkeypair", "-keystore", "ks", "-storepass", "secret", "-alias", "a", "-dname", "CN=clone",
                "-keyalg", "RSA", "-validity", "1");
        run(dir, keytool, "-exportcert", "-keystore", "ks", "-storepass", "secret", "-alias", "a", "-file", "cert");
        return new Signature(Files.readAllBytes(new File(dir, "cert").toPath()));
    }

    /** Builds clone.apk in dir and installs it into the user, its signer's certificate handed over first. */
    public static Signature install(IPackageManager2 pm, int user, File dir) throws Exception {
        Signature cert = buildApk(dir);
        assertTrue(pm.saveTemporarySignatures(PACKAGE, new Signature[]{cert}));
        assertEquals(0, pm.installPackageWithFlags(user, null, new File(dir, "clone.apk").getAbsolutePath(), 0));
        return cert;
    }

    @Test
    public void anApkIsInstalledListedAndUninstalledForACloneUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IPackageManager2 pm = IPackageManager2.Stub.asInterface(
                DAServiceProviderTest.remote(DAServiceProviderTest.serviceList(app).packageManager.asBinder()));
        int user = pm.getUsers()[0];

        Signature cert = install(pm, user, tmp.getRoot());
        assertTrue(Arrays.asList(pm.getInstalledPackageNames(user)).contains(PACKAGE));
        PackageInfo info = pm.getPluginPackageInfo(user, PACKAGE, PACKAGE, PackageManager.GET_SIGNATURES);
        assertEquals(3, info.versionCode);
        assertEquals(cert, info.signatures[0]);

        assertEquals(0, pm.uninstallPackage(user, PACKAGE));
        assertFalse(Arrays.asList(pm.getInstalledPackageNames(user)).contains(PACKAGE));
    }
}
