package com.valmelix.locksmith;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.valmelix.logger.Logger;

/**
 * Compares signature with the installed LockSmith package.
 */
public final class LocksmithSignatureChecker
{
    private static final String TAG = "FPSig";

    private LocksmithSignatureChecker()
    {
        /* not used */
    }

    /**
     * Compares the given signature with the one from LockSmith.
     * 
     * @param context           an Android context used to query the package manager
     * @param theirSig          the signature to match
     * @return                  {@code true} if the signature matched LockSmith
     */
    public static boolean matchesLocksmithSignature(Context context, Signature theirSig)
    {
        try
        {
            final PackageManager pkgman = context.getPackageManager();
            final PackageInfo info = pkgman.getPackageInfo("com.valmelix.locksmith", PackageManager.GET_SIGNATURES);
            final Signature[] ourSigs = info.signatures;
            // Exactly one signer is required. A package with several signers never matches, even
            // if one of its signatures equals theirSig.
            if (ourSigs.length != 1)
            {
                return false;
            }
            return ourSigs[0].equals(theirSig);
        } 
        catch (final PackageManager.NameNotFoundException e)
        {
            // If LockSmith is not installed, the result is false rather than an exception.
            Logger.d(TAG, "LockSmith signature could not be retrieved");
            return false;
        }
    }

}
