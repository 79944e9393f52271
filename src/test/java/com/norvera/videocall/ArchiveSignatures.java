package com.norvera.videocall;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseResult;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.util.apk.ApkSignatureVerifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Reads an APK's signers as Android does. On the JVM the platform's verified read maps the file
 * into a buffer class Java does not allow, so the signers are read without the content digests.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSignatures extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        ParseResult<SigningDetails> signers = ApkSignatureVerifier.unsafeGetCertsWithoutVerification(
                ParseTypeImpl.forDefaultParsing(), archiveFilePath, SigningDetails.SignatureSchemeVersion.JAR);
        if (signers.isError()) return null;
        info.signatures = signers.getResult().getSignatures();
        return info;
    }
}
