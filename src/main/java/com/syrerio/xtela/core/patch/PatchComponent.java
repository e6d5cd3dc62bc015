package com.syrerio.xtela.core.patch;

/**
 * A part of a product that a patch installer patches.
 */
public interface PatchComponent {

    public void patch() throws PatchException;

    public void rollback() throws PatchException;
}
