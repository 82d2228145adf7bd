/*
 * Runs checks for signs of a modified device and answers JavaScript through promises. Most checks
 * take a Base64 string that parseInput decodes into a comma-separated list, then compare it with
 * the build fingerprint, the output of the mount command, installed packages or readable files.
 * Each of these resolves true when nothing on the list matched and false on a hit, and rejects on
 * unexpected exceptions. checkSU instead tries to launch su directly.
 */
package com.lorvelix.utils.deviceCheck;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.Scanner;

@RequiresApi(api = Build.VERSION_CODES.O)
public class DeviceCheckModule extends ReactContextBaseJavaModule {
    private final Context mContext;
    private static ReactApplicationContext reactContext;

    public DeviceCheckModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getName() {
        return "DeviceCheckModule";
    }


    /**
     * Runs mount and returns its output split into lines, or null on failure. The \A delimiter
     * makes the Scanner read the whole stream as one token; an empty stream makes next() throw
     * NoSuchElementException, which lands in the catch. The process is destroyed once reading
     * ends.
     */
    private String[] mountReader(){
        try{
            Process process = Runtime.getRuntime().exec("mount");
            InputStream inputstream = process.getInputStream();
            if(inputstream == null) return null;
            try (Scanner scanner = new Scanner(inputstream)) {
                String mountOutput = scanner.useDelimiter("\\A").next();
                return mountOutput.split("\n");
            } finally {
                process.destroy();
            }
        }catch(IOException | NoSuchElementException ex){
            Log.d("Failed " , ex.getMessage());
        }
        return null;
    }

    private String[] parseInput(String encodedList){
        // A Base64 encoding of "a,b" yields ["a","b"]; invalid Base64 throws
        // IllegalArgumentException, which every caller turns into a rejection.
        byte[] decodedBytes = Base64.getDecoder().decode(encodedList);
        String decodedList = new String(decodedBytes);
        return decodedList.split(",");
    }

    @ReactMethod
    public void checkSU(Promise promise){
        boolean suStatus = false;
        // The resolved value is false only when su starts and waitFor returns; any exception,
        // including failure to launch the binary, makes it true.
        try {
            Process suProcess = Runtime.getRuntime().exec(
                   "su"
            );
            suProcess.getOutputStream().close();
            suProcess.waitFor();
            suProcess.exitValue();
            suStatus = false;
        }
        catch (Exception e){
            suStatus = true;
        }
        try{
            promise.resolve(suStatus);
        }catch(Exception ex){
            promise.reject("Failed " , ex.getMessage());
        }
    }


    @ReactMethod
    public void checkBuildFingerprint(String encodedList ,Promise promise){
        try{
            String[] fingerPrintHashList = parseInput(encodedList);
            boolean checkBuild = true;
            String buildFingerprint = Build.FINGERPRINT;
            for (String fingerPrint : fingerPrintHashList) {
                // The fingerprint is lowercased but list entries are not, so entries must be
                // lowercase to match; one match is enough to resolve false.
                if (buildFingerprint.toLowerCase().contains(fingerPrint)) {
                    checkBuild = false;
                }
            }
            promise.resolve(checkBuild);
        }catch(Exception ex){
            promise.reject("Failed " , ex);
        }
    }

    @ReactMethod
    public void writablePath(String encodedList ,Promise promise){
        try{
            String[] writablePaths = parseInput(encodedList);
            boolean isOnlyRead = true;
            String[] mountedLists = mountReader();
            for(String mountedLine : mountedLists){
                String[] props = mountedLine.split(" ");
                // Fields are split on single spaces and indexes 2 and 5 taken, matching lines like
                // "/dev/block on /system type ext4 (ro,seclabel)"; a shorter line, or a null from
                // mountReader, throws and rejects the whole call.
                String mountedPath = props[2];
                String operation = props[5];
                for(String path : writablePaths){
                    if(mountedPath.equalsIgnoreCase(path)){
                        // After stripping parentheses only the first option is kept, so
                        // "(ro,seclabel)" reduces to "ro" and leaves the result true, while
                        // "(rw,...)" clears isOnlyRead.
                        operation = operation.replace("(","").replace(")","");
                        operation = operation.split(",")[0];
                        String[] operations = operation.split(",");
                        for(String op : operations){
                            if(op.equalsIgnoreCase("rw")){
                                isOnlyRead = false;
                            }
                        }
                    }
                }
            }
            promise.resolve(isOnlyRead);
        }catch(Exception ex){
            promise.reject("Failed " , ex.getMessage());
        }
    }

    @ReactMethod
    public void dangerousPackages(String encodedList ,Promise promise){
        try{
            String[] packages = parseInput(encodedList);
            PackageManager pm = mContext.getPackageManager();
            boolean isSafe = true;
            for (String packageName : packages) {
                try {
                    // getPackageInfo throws NameNotFoundException for names not installed, so
                    // reaching the next line means the package exists.
                    pm.getPackageInfo(packageName, 0);
                    isSafe = false;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            promise.resolve(isSafe);
        }catch(Exception exception){
            promise.reject("Failed " , exception);
        }
    }

    @ReactMethod
    public void dangerousFiles(String encodedList ,Promise promise){
        try{
            boolean isSafe = true;
            String[] paths = parseInput(encodedList);
            for(String path: paths){
                try {
                    File file = new File(path);
                    // Any file that opens and yields a read marks the device unsafe; missing or
                    // unreadable paths throw and are ignored.
                    FileInputStream fis = new FileInputStream (file);
                    fis.read();
                    fis.close();
                    isSafe = false;
                }catch(Exception ex){
                }
            }
            promise.resolve(isSafe);
        }catch(Exception ex){
            promise.reject("Failed " , ex);
        }
    }





}
