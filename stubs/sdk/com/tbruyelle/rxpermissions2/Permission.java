// Stand-in for RxPermissions' Permission (com.tbruyelle.rxpermissions2), a library no registry
// serves: the permissions' names, whether Android granted them and whether to explain before
// asking again.
package com.tbruyelle.rxpermissions2;

public class Permission {

    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
