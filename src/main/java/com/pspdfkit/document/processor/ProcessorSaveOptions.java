/*
 * Bundles owner and user passwords, key length and permission set for the processor's output;
 * PSPDFProcessor reads each through the getters when it builds its native save options, and uses
 * the no-argument defaults when given none.
 */
package com.pspdfkit.document.processor;

import com.pspdfkit.document.DocumentPermission;

import java.util.EnumSet;

/**
 *  Options and information for saving the output of a {@link PSPDFProcessor}.
 *  Use this class for specifying passwords, key lengths, and permissions.
 */
@SuppressWarnings("WeakerAccess")
public class ProcessorSaveOptions {

    private final String ownerPassword;
    private final String userPassword;
    private final int keyLength;
    private final EnumSet<DocumentPermission> permissions;

    public ProcessorSaveOptions() {
        // The defaults leave both passwords null, use a key length of 128 and grant every
        // permission.
        this.ownerPassword = null;
        this.userPassword = null;
        this.keyLength = 128;
        this.permissions = EnumSet.allOf(DocumentPermission.class);
    }

    public ProcessorSaveOptions(
            String ownerPassword,
            String userPassword,
            int keyLength,
            EnumSet<DocumentPermission> permissions)
    {
        this.ownerPassword = ownerPassword;
        this.userPassword = userPassword;
        this.keyLength = keyLength;
        // The permission set is kept as passed, not copied, so later changes by the caller show
        // through; an empty set gives the output no permissions.
        this.permissions = permissions;
    }

    public String getOwnerPassword() {
        return ownerPassword;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public EnumSet<DocumentPermission> getPermissions() {
        return permissions;
    }
}
