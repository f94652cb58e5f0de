package com.zenralix.parallel.ui.clone;

import com.zenralix.parallel.model.JSONConstants;
import com.zenralix.parallel.model.Offer;
import com.zenralix.parallel.utility.EscapeProguard;

import java.util.List;

/**
 * Types shared by the clone picker's loader, presenter and fragment.
 */
public final class CloneContract
{
    /**
     * One section of the picker. The server's "offers" object gives the title, description, tips
     * and packages through fastjson; the loader fills key and checkedSize.
     */
    public static class Category implements JSONConstants, EscapeProguard
    {
        public String category;

        public String desc;

        public String tips;

        public List<Offer> pkgs;

        public String key;

        public int checkedSize;

        public Category()
        {
        }

        public Category(final String category, final String desc)
        {
            this.category = category;
            this.desc = desc;
        }
    }
}
