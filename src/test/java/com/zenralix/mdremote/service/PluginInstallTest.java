package com.zenralix.mdremote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.mdremote.common.IPackageManager2;
import com.zenralix.mdremote.common.IParserCache;

import org.junit.After;
import org.junit.Before;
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

    /** Makes clone-VERSION.apk (one launcher activity) with aapt; a name per version, as the host keeps an archive it read by its path. */
    static String buildApk(File dir, int version) throws Exception {
        return buildApk(dir, PACKAGE, version, "clone-" + version + ".apk");
    }

    public static Signature buildApk(File dir) throws Exception {
        return buildApk(dir, PACKAGE);
    }

    /** Makes clone.apk of the package (version 3), and a signer's certificate, where the app's install path reads them. */
    public static Signature buildApk(File dir, String packageName) throws Exception {
        buildApk(dir, packageName, 3, "clone.apk");
        return signer(dir, "first");
    }

    private static String buildApk(File dir, String packageName, int version, String name) throws Exception {
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + packageName + "\" android:versionCode=\"" + version + "\">"
                + "<application android:hasCode=\"false\"><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity></application></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, name);
        run(dir, "aapt", "package", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getName());
        return apk.getAbsolutePath();
    }

    /** A new signer's certificate, made with the JDK's keytool. */
    static Signature signer(File dir, String name) throws Exception {
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(dir, keytool, "-genkeypair", "-keystore", "ks", "-storepass", "secret", "-alias", name, "-dname", "CN=" + name,
                "-keyalg", "RSA", "-validity", "1");
        run(dir, keytool, "-exportcert", "-keystore", "ks", "-storepass", "secret", "-alias", name, "-file", name);
        return new Signature(Files.readAllBytes(new File(dir, name).toPath()));
    }

    /** Builds version 3 in dir and installs it into the user, its signer's certificate handed over first. */
    public static Signature install(IPackageManager2 pm, int user, File dir) throws Exception {
        String apk = buildApk(dir, 3);
        Signature cert = signer(dir, "first");
        assertTrue(pm.saveTemporarySignatures(PACKAGE, new Signature[]{cert}));
        assertEquals(0, pm.installPackageWithFlags(user, null, apk, 0));
        return cert;
    }

    private IPackageManager2 pm;
    private int user;
    private Signature first;

    @Before
    public void installVersion3() throws Exception {
        pm = DAServiceProviderTest.packageManager(RuntimeEnvironment.getApplication());
        user = pm.getUsers()[0];
        first = install(pm, user, tmp.getRoot());
    }

    @After
    public void uninstall() throws Exception {
        pm.uninstallPackage(user, PACKAGE);
    }

    @Test
    public void anApkIsInstalledListedAndUninstalledForACloneUser() throws Exception {
        assertTrue(Arrays.asList(pm.getInstalledPackageNames(user)).contains(PACKAGE));
        PackageInfo info = pm.getPluginPackageInfo(user, PACKAGE, PACKAGE, PackageManager.GET_SIGNATURES);
        assertEquals(3, info.versionCode);
        assertEquals(first, info.signatures[0]);

        assertEquals(0, pm.uninstallPackage(user, PACKAGE));
        assertFalse(Arrays.asList(pm.getInstalledPackageNames(user)).contains(PACKAGE));
    }

    @Test
    public void aFileThatIsNotAnApkIsRefused() throws Exception {
        File text = tmp.newFile("notes.apk");
        Files.write(text.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        assertEquals(DAPackageManager.PACKAGE_PLUGIN_INVALID_APK, pm.installPackageWithFlags(user, null, text.getPath(), 0));
        assertFalse(Arrays.asList(pm.getInstalledPackageNames(user)).contains(null));
    }

    @Test
    public void theParserCacheReadsTheSpacesApkAndTheDevicesApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File deviceDir = tmp.newFolder();
        buildApk(deviceDir, "com.example.device");
        PackageInfo device = new PackageInfo();
        device.packageName = "com.example.device";
        device.applicationInfo = new ApplicationInfo();
        device.applicationInfo.packageName = device.packageName;
        device.applicationInfo.sourceDir = device.applicationInfo.publicSourceDir = new File(deviceDir, "clone.apk").getPath();
        shadowOf(app.getPackageManager()).installPackage(device);

        IParserCache cache = IParserCache.Stub.asInterface(
                DAServiceProviderTest.remote(DAServiceProviderTest.serviceList(app).parserCacheManager.asBinder()));
        // The flags double as the query: GET_ACTIVITIES asks for package info.
        for (String name : new String[]{PACKAGE, device.packageName}) {
            ActivityInfo[] activities = cache.parsePackageInfo(name, null, PackageManager.GET_ACTIVITIES, user).packageInfo.activities;
            assertEquals(name + ".Main", activities[0].name);
        }
    }

    @Test
    public void anUpdateMustComeFromTheSameSigner() throws Exception {
        String apk = buildApk(tmp.getRoot(), 4);
        assertTrue(pm.saveTemporarySignatures(PACKAGE, new Signature[]{signer(tmp.getRoot(), "other")}));
        assertEquals(DAPackageManager.PACKAGE_PLUGIN_OVERRIDE_SIG_NOT_MATCH,
                pm.installPackageWithFlags(user, null, apk, DAPackageManager.FLAG_REPLACE_INSTALL));

        assertTrue(pm.saveTemporarySignatures(PACKAGE, new Signature[]{first}));
        assertEquals(0, pm.installPackageWithFlags(user, null, apk, DAPackageManager.FLAG_REPLACE_INSTALL));
        assertEquals(4, pm.getPluginPackageInfo(user, PACKAGE, PACKAGE, 0).versionCode);
    }
}
