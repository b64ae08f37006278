/*
 * This builds the single requery entity model named "default" from the $TYPE metadata of each
 * entity class, once, in a static block.
 */
package com.syrera.habar.database;

import io.requery.meta.EntityModel;
import io.requery.meta.EntityModelBuilder;

public class Models {
    public static final EntityModel DEFAULT;

    static {
        // Adding a type here registers it in the model; an entity missing from this list would be
        // unknown to anything built from DEFAULT.
        DEFAULT =
                new EntityModelBuilder("default")
                        .addType(MuteModelEntity.$TYPE)
                        .addType(MessageModelEntity.$TYPE)
                        .addType(AyatHighlightModelEntity.$TYPE)
                        .addType(UserModelEntity.$TYPE)
                        .addType(AyatModelEntity.$TYPE)
                        .addType(ChatModelEntity.$TYPE)
                        .addType(AttachmentModelEntity.$TYPE)
                        .addType(Contact.$TYPE)
                        .addType(SuraModelEntity.$TYPE)
                        .addType(AyatVariantModelEntity.$TYPE)
                        .addType(KoranVariantModelEntity.$TYPE)
                        .build();
    }

    /**
     * The constructor is private because the class only exposes a static field.
     */
    private Models() {
    }
}
