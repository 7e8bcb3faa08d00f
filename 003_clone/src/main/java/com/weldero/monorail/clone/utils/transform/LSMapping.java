/*
 * Holds one mapping that pairs an old primary group, subgroup, artifact and integer category with
 * a new set of the same four values, and compares the two sides. Values come from the constructor
 * or the setters. The boolean checks read the fields directly, and isChangeTypeRequired builds on
 * isCategorySame.
 */
package com.weldero.monorail.clone.utils.transform;

public class LSMapping {
    private String oldPrimaryGroup;
    private String oldSubGroup;
    private String oldArtifact;
    private String newPrimaryGroup;
    private String newSubgroup;
    private String newArtifact;
    private int oldCategory;
    private int newCategory;

    /**
     * Takes all four old values first, then all four new ones, with each category placed after its
     * artifact rather than in field declaration order.
     */
    public LSMapping(String oldPrimaryGroup, String oldSubGroup, String oldArtifact, int oldCategory,
                     String newPrimaryGroup, String newSubgroup, String newArtifact, int newCategory) {
        this.oldPrimaryGroup = oldPrimaryGroup;
        this.oldSubGroup = oldSubGroup;
        this.oldArtifact = oldArtifact;
        this.oldCategory = oldCategory;
        this.newPrimaryGroup = newPrimaryGroup;
        this.newSubgroup = newSubgroup;
        this.newArtifact = newArtifact;
        this.newCategory = newCategory;
    }

    public String getOldSubGroup() {
        return oldSubGroup;
    }

    public void setOldSubGroup(String oldSubGroup) {
        this.oldSubGroup = oldSubGroup;
    }

    public String getOldArtifact() {
        return oldArtifact;
    }

    public void setOldArtifact(String oldArtifact) {
        this.oldArtifact = oldArtifact;
    }

    public String getNewSubgroup() {
        return newSubgroup;
    }

    public void setNewSubgroup(String newSubgroup) {
        this.newSubgroup = newSubgroup;
    }

    public String getNewArtifact() {
        return newArtifact;
    }

    public void setNewArtifact(String newArtifact) {
        this.newArtifact = newArtifact;
    }

    public int getOldCategory() {
        return oldCategory;
    }

    public void setOldCategory(int oldCategory) {
        this.oldCategory = oldCategory;
    }

    public int getNewCategory() {
        return newCategory;
    }

    public void setNewCategory(int newCategory) {
        this.newCategory = newCategory;
    }

    public String getOldPrimaryGroup() {
        return oldPrimaryGroup;
    }

    public void setOldPrimaryGroup(String oldPrimaryGroup) {
        this.oldPrimaryGroup = oldPrimaryGroup;
    }

    public String getNewPrimaryGroup() {
        return newPrimaryGroup;
    }

    public void setNewPrimaryGroup(String newPrimaryGroup) {
        this.newPrimaryGroup = newPrimaryGroup;
    }

    public boolean isCategorySame() {
        return (this.oldCategory == this.newCategory);
    }

    /**
     * Returns false when both categories match, or in the single case of old 3 moving to new 2.
     * Every other pair returns true: for example, old 2 to new 3 gives true, and so does old 1 to
     * new 2.
     */
    public boolean isChangeTypeRequired() {
        if (isCategorySame()) {
            return false;
        } else if (oldCategory==3 && newCategory==2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks only at newCategory and ignores oldCategory: 1 and 2 give false, and any other value,
     * such as 0 or 3, gives true.
     */
    public boolean isCategoryInvalid() {
        if (newCategory==1 || newCategory==2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when all three string pairs match, and stops at the first mismatch.
     * Because equals is called on the old values, a null old field that gets compared throws,
     * while a null new field just gives false.
     */
    public boolean isDocumentComboSame() {
        return (oldPrimaryGroup.equals(newPrimaryGroup) && oldSubGroup.equals(newSubgroup) && oldArtifact.equals(newArtifact));
    }

}
