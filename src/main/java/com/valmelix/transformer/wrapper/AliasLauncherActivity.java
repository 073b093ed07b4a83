/*
 * Sits behind launcher aliases. When started through an alias component, it works out the real
 * activity class by cutting the alias suffix off its own component class name. It then starts that
 * activity on resume and finishes itself. onCreate must run before onResume, because it fills
 * targetPackage and targetClass, which launchTarget reads. The overridden activity-start and
 * intent-sender-start methods pass their intent through FPIntent.resolveActivityInternal against
 * the package manager and then FPIntent.makeParcelable before handing it to the Activity
 * superclass. A null result fails with ActivityNotFoundException or SendIntentException, or
 * startActivityIfNeeded returns false.
 */
package com.valmelix.transformer.wrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valmelix.FPIntent;

/**
 * A simple {@link Activity} behind launcher aliases. The target activity is
 * derived from this component's class name by stripping the alias suffix; it is
 * started onResume() and this activity finishes itself.
 */
public class AliasLauncherActivity extends Activity {

    /**
     * Marks the end of an alias class name; the text before its last occurrence is taken as the
     * target class.
     */
    public static final String ALIAS_SUFFIX = "FPAlias";
    /**
     * Action put on the target's launch intent; it is this custom string, not Intent.ACTION_MAIN.
     */
    public static final String ACTION_MAIN = "valmelix.android.intent.action.MAIN";
    public static final String CATEGORY_LAUNCHER = "android.intent.category.LAUNCHER";

    /**
     * Both are set in onCreate from the alias component and read by launchTarget; they stay null
     * until onCreate has run.
     */
    private String targetPackage;
    private String targetClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An untitled window holding one empty full-size view, so nothing is drawn in the moment
        // before the activity finishes.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new View(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        Intent startupIntent = getIntent();
        // The starting intent must carry an explicit component; its package is used as the target
        // package unchanged.
        ComponentName component = startupIntent.getComponent();
        targetPackage = component.getPackageName();
        String aliasClass = component.getClassName();
        // Example: class com.example.MainFPAlias gives com.example.Main. lastIndexOf cuts only at
        // the final occurrence, so a name containing the suffix twice keeps the first one. If the
        // suffix is absent, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        targetClass = aliasClass.substring(0, aliasClass.lastIndexOf(ALIAS_SUFFIX));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, after onCreate has filled the target fields.
        launchTarget();
    }
    
    private void launchTarget() {
        // Builds an explicit intent with the launcher category. FLAG_ACTIVITY_NEW_TASK asks the
        // system to start the target as the root of a new or affinity-matched task, not on top of
        // this activity.
        Intent intent = new Intent(ACTION_MAIN);
        intent.addCategory(CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(targetPackage, targetClass));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Goes through FPIntent.startActivityDirect rather than this class's startActivity
        // override, so the resolve-and-wrap step below is not applied here. finish() follows at
        // once, dropping this trampoline from the back stack.
        FPIntent.startActivityDirect(this, intent);
        finish();
    }

    @Override
    public void startActivities(Intent[] intents) {
        // Every entry is resolved and wrapped before anything starts. If any entry yields null,
        // the exception is thrown before super.startActivities, so none of the batch launches.
        // Example: with three intents where the second fails, the first is resolved but never
        // started.
        Intent[] resolved = new Intent[intents.length];
        for (int i = 0; i < intents.length; i++) {
            resolved[i] = FPIntent.makeParcelable(FPIntent.resolveActivityInternal(getPackageManager(), intents[i]));
            if (resolved[i] == null) {
                throw new ActivityNotFoundException("No activity found to handle intent " + intents[i]);
            }
        }
        super.startActivities(resolved);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        // Same all-or-nothing resolve loop as the overload without options; options are passed
        // through unchanged.
        Intent[] resolved = new Intent[intents.length];
        for (int i = 0; i < intents.length; i++) {
            resolved[i] = FPIntent.makeParcelable(FPIntent.resolveActivityInternal(getPackageManager(), intents[i]));
            if (resolved[i] == null) {
                throw new ActivityNotFoundException("No activity found to handle intent " + intents[i]);
            }
        }
        super.startActivities(resolved, options);
    }

    @Override
    public void startActivity(Intent intent) {
        // Null is rejected here before resolving; the other start overrides hand their argument to
        // resolveActivityInternal as given.
        if (intent == null) {
            throw new NullPointerException();
        }
        // resolveActivityInternal gives the intent to launch, or null when nothing matches. Only a
        // non-null result is wrapped with makeParcelable and passed on.
        Intent resolved = FPIntent.resolveActivityInternal(getPackageManager(), intent);
        if (resolved == null) {
            throw new ActivityNotFoundException("No activity found to handle intent " + intent);
        }
        super.startActivity(FPIntent.makeParcelable(resolved));
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (intent == null) {
            throw new NullPointerException();
        }
        // Same flow as startActivity(Intent), with options forwarded.
        Intent resolved = FPIntent.resolveActivityInternal(getPackageManager(), intent);
        if (resolved == null) {
            throw new ActivityNotFoundException("No activity found to handle intent " + intent);
        }
        super.startActivity(FPIntent.makeParcelable(resolved), options);
    }


    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        // Only the fill-in intent is resolved; the IntentSender itself reaches super untouched. A
        // null result is reported as SendIntentException, the checked failure this method already
        // declares.
        fillInIntent = FPIntent.resolveActivityInternal(getPackageManager(), fillInIntent);
        if (fillInIntent == null) {
            throw new IntentSender.SendIntentException();
        }
        super.startIntentSender(intent, FPIntent.makeParcelable(fillInIntent), flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        // Same as the overload without options.
        fillInIntent = FPIntent.resolveActivityInternal(getPackageManager(), fillInIntent);
        if (fillInIntent == null) {
            throw new IntentSender.SendIntentException();
        }
        super.startIntentSender(intent, FPIntent.makeParcelable(fillInIntent), flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // requestCode is forwarded unchanged, so the result still arrives in onActivityResult
        // under the caller's code.
        Intent resolved = FPIntent.resolveActivityInternal(getPackageManager(), intent);
        if (resolved == null) {
            throw new ActivityNotFoundException("No activity found to handle intent " + intent);
        }
        super.startActivityForResult(FPIntent.makeParcelable(resolved), requestCode);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode,
            Bundle options) {
        Intent resolved = FPIntent.resolveActivityInternal(getPackageManager(), intent);
        if (resolved == null) {
            throw new ActivityNotFoundException("No activity found to handle intent " + intent);
        }
        super.startActivityForResult(FPIntent.makeParcelable(resolved), requestCode, options);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent,
            int requestCode) {
        // The child activity goes to super as given; only the intent is resolved and wrapped.
        Intent resolved = FPIntent.resolveActivityInternal(getPackageManager(), intent);
        if (resolved == null) {
            throw new ActivityNotFoundException("No activity found to handle intent " + intent);
        }
        super.startActivityFromChild(child, FPIntent.makeParcelable(resolved), requestCode);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent,
            int requestCode, Bundle options) {
        Intent resolved = FPIntent.resolveActivityInternal(getPackageManager(), intent);
        if (resolved == null) {
            throw new ActivityNotFoundException("No activity found to handle intent " + intent);
        }
        super.startActivityFromChild(child, FPIntent.makeParcelable(resolved), requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        // Unlike the other overrides, a failed resolve returns false instead of throwing, in line
        // with the boolean result of startActivityIfNeeded.
        intent = FPIntent.resolveActivityInternal(getPackageManager(), intent);
        if (intent == null) {
            return false;
        }
        return super.startActivityIfNeeded(FPIntent.makeParcelable(intent), requestCode);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode,
            Bundle options) {
        intent = FPIntent.resolveActivityInternal(getPackageManager(), intent);
        if (intent == null) {
            return false;
        }
        return super.startActivityIfNeeded(FPIntent.makeParcelable(intent), requestCode, options);
    }
    
    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        // Resolves the fill-in intent as startIntentSender does, while keeping requestCode for the
        // result.
        fillInIntent = FPIntent.resolveActivityInternal(getPackageManager(), fillInIntent);
        if (fillInIntent == null) {
            throw new IntentSender.SendIntentException();
        }
        super.startIntentSenderForResult(intent, requestCode, FPIntent.makeParcelable(fillInIntent), flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags,
            Bundle options) throws IntentSender.SendIntentException {
        fillInIntent = FPIntent.resolveActivityInternal(getPackageManager(), fillInIntent);
        if (fillInIntent == null) {
            throw new IntentSender.SendIntentException();
        }
        super.startIntentSenderForResult(intent, requestCode, FPIntent.makeParcelable(fillInIntent), flagsMask, flagsValues, extraFlags, options);
    }


    @Override
    public void startIntentSenderFromChild(Activity child, IntentSender intent,
            int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        // Same fill-in resolution, with child forwarded to super.
        fillInIntent = FPIntent.resolveActivityInternal(getPackageManager(), fillInIntent);
        if (fillInIntent == null) {
            throw new IntentSender.SendIntentException();
        }
        super.startIntentSenderFromChild(child, intent, requestCode, FPIntent.makeParcelable(fillInIntent), flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void startIntentSenderFromChild(Activity child, IntentSender intent,
            int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        fillInIntent = FPIntent.resolveActivityInternal(getPackageManager(), fillInIntent);
        if (fillInIntent == null) {
            throw new IntentSender.SendIntentException();
        }
        super.startIntentSenderFromChild(child, intent, requestCode, FPIntent.makeParcelable(fillInIntent), flagsMask, flagsValues, extraFlags, options);
    }
}
