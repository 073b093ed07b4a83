/*
 * Serves reflective field reads through getter methods of this class for a fixed set of Android
 * fields. The class annotation holds three parallel arrays: field names, getter names and getter
 * parameter types. On first use, lazyLoad turns them into a map from field name to Method. get
 * looks a Field up in that map and either calls the mapped static getter on the object or, when
 * nothing is mapped, falls back to Field.get. Each getter returns what
 * UriRewriter.toOriginalNameSafe gives for the stored string, not the stored string itself.
 */
package com.valmelix.transformer.wrapper;

import android.accounts.AuthenticatorDescription;
import android.content.pm.PackageItemInfo;
import android.util.Log;

import com.valmelix.UriRewriter;
import com.valmelix.transformer.annotations.ReplacesFieldWithGetter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import unnamed.FieldGetterReplacement;

/**
 * Maps Android fields to getter methods of this class, which are used in
 * place of direct reflective reads of those fields.
 */
@FieldGetterReplacement(fullFieldNames={
        "android.content.pm.ProviderInfo.packageName",
        "android.content.pm.ServiceInfo.packageName",
        "android.content.pm.PermissionInfo.packageName",
        "android.content.pm.ApplicationInfo.packageName",
        "android.accounts.AuthenticatorDescription.packageName",
        "android.content.pm.PackageItemInfo.packageName",
        "android.widget.AppSecurityPermissions$MyPermissionInfo.packageName",
        "android.content.pm.ActivityInfo.packageName",
        "android.content.pm.InstrumentationInfo.packageName",
        "android.widget.AppSecurityPermissions$MyPermissionGroupInfo.packageName",
        "android.content.pm.PermissionGroupInfo.packageName",
        "android.accounts.AuthenticatorDescription.type",
        "android.content.pm.ComponentInfo.packageName"
}, replacerNames={
        "getPackageItemInfoPackageName",
        "getPackageItemInfoPackageName",
        "getPackageItemInfoPackageName",
        "getPackageItemInfoPackageName",
        "getPackageNameForAuthenticatorDescription",
        "getPackageItemInfoPackageName",
        "getPackageItemInfoPackageName",
        "getPackageItemInfoPackageName",
        "getPackageItemInfoPackageName",
        "getPackageItemInfoPackageName",
        "getPackageItemInfoPackageName",
        "getTypeForAuthenticatorDescription",
        "getPackageItemInfoPackageName"
}, replacerArgs={
        "android.content.pm.PackageItemInfo",
        "android.content.pm.PackageItemInfo",
        "android.content.pm.PackageItemInfo",
        "android.content.pm.PackageItemInfo",
        "android.accounts.AuthenticatorDescription",
        "android.content.pm.PackageItemInfo",
        "android.content.pm.PackageItemInfo",
        "android.content.pm.PackageItemInfo",
        "android.content.pm.PackageItemInfo",
        "android.content.pm.PackageItemInfo",
        "android.content.pm.PackageItemInfo",
        "android.accounts.AuthenticatorDescription",
        "android.content.pm.PackageItemInfo"
})
public final class FieldWrappers {
    private static final String TAG = "FieldWrappers";
    // Null until lazyLoad first runs, then keyed by full field name such as
    // "android.accounts.AuthenticatorDescription.type", with the matching getter of this class as
    // the value. It is only touched inside methods synchronized on the class.
    private static Map<String, Method> wrappingGetterMethods;

    private FieldWrappers() {}

    // The null check runs under the class lock, so concurrent first callers do not each rebuild
    // the map, and every later call returns at once.
    private static synchronized void lazyLoad() {
        if (wrappingGetterMethods != null) {
            return;
        }
        Log.d(TAG, "Loading field wrappers");
        // Entry i of the three arrays describes one field: for i = 4,
        // AuthenticatorDescription.packageName maps to getPackageNameForAuthenticatorDescription
        // taking an AuthenticatorDescription.
        FieldGetterReplacement changes = FieldWrappers.class.getAnnotation(
                FieldGetterReplacement.class);
        String[] fields = changes.fullFieldNames();
        String[] methods = changes.replacerNames();
        String[] argTypes = changes.replacerArgs();
        // A count mismatch throws before the map is created, so wrappingGetterMethods stays null
        // and the next lookup tries to load again.
        if (fields.length != methods.length) {
            throw new RuntimeException("FieldWrappers replacer load error. " +
                "Fields number " + fields.length + " " +
                "Methods number " + methods.length);
        }
        wrappingGetterMethods = new HashMap<String, Method>(fields.length);
        // If a field name repeats, put keeps the getter from the later entry.
        for (int i = 0; i < fields.length; ++i) {
            Method m = loadGetterMethod(methods[i], argTypes[i]);
            wrappingGetterMethods.put(fields[i], m);
        }
    }

    // getDeclaredMethod matches only methods declared on FieldWrappers itself whose single
    // parameter is exactly argClass, so a getter written with a subtype or supertype is not found.
    // Both lookup failures surface as IllegalArgumentException naming what was missing.
    private static Method loadGetterMethod(String methodName, String argType) {
        Method m;
        try {
            Class<?> argClass = Class.forName(argType);
            m = FieldWrappers.class.getDeclaredMethod(methodName, argClass);
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalArgumentException("Wrapper can't find class for: " + argType);
        } catch (NoSuchMethodException nsme) {
            throw new IllegalArgumentException("Wrapper can't find getter method: " +
                    methodName + " with param " + argType);
        }
        return m;
    }

    private static synchronized Method getGetterMethod(Field f) {
        lazyLoad();

        // The key uses the class that declares the field, not the class it was reached through.
        // packageName read via ActivityInfo is declared by PackageItemInfo, so the key is
        // "android.content.pm.PackageItemInfo.packageName" and resolves to
        // getPackageItemInfoPackageName. A field with no entry yields null.
        String decodedFieldName = f.getDeclaringClass().getCanonicalName() + "." + f.getName();
        return wrappingGetterMethods.get(decodedFieldName);
    }

    // Here the caller supplies the class, and its canonical name forms the key, so the name is
    // resolved against exactly that class whether or not it declares the field.
    @SuppressFBWarnings(value = "UPM_UNCALLED_PRIVATE_METHOD", justification = "Called from JNI")
    private static synchronized Method findGetterMethodJNI(String decodedFieldName, Class<?> claz) {
        lazyLoad();

        String externalFieldName = claz.getCanonicalName() + "." + decodedFieldName;
        return wrappingGetterMethods.get(externalFieldName);
    }

    public static Object get(Field f, Object o) throws IllegalAccessException, IllegalArgumentException {
        Method m = getGetterMethod(f);
        if (m == null) {
            // There's no getter method, so follow the default behavior
            return f.get(o);
        }
        try {
            // The getter is static, so the receiver is null and o is its only argument; an
            // IllegalAccessException from invoke propagates unchanged.
            return m.invoke(null, o);
        } catch (InvocationTargetException ite) {
            throw new IllegalArgumentException(
                    "Can't invoke getter for name " + m + " with param " +
                            o.getClass());
        }
    }

    // The parameter type accepts any PackageItemInfo subclass, so one getter serves every
    // packageName entry typed that way.
    @ReplacesFieldWithGetter("packageName")
    public static String getPackageItemInfoPackageName(PackageItemInfo packageItemInfo) {
        return UriRewriter.toOriginalNameSafe(packageItemInfo.packageName);
    }

    // AuthenticatorDescription is not a PackageItemInfo, so its fields need getters with their own
    // parameter type.
    @ReplacesFieldWithGetter("packageName")
    public static String getPackageNameForAuthenticatorDescription(AuthenticatorDescription authenticatorDescription) {
        return UriRewriter.toOriginalNameSafe(authenticatorDescription.packageName);
    }

    // The only getter for a field other than packageName; type goes through the same
    // toOriginalNameSafe conversion.
    @ReplacesFieldWithGetter("type")
    public static String getTypeForAuthenticatorDescription(AuthenticatorDescription authenticatorDescription) {
        return UriRewriter.toOriginalNameSafe(authenticatorDescription.type);
    }
}
