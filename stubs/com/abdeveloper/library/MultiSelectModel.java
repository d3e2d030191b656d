// Stand-in for MultiSelectDialog (com.abdeveloper.library), written for this project.
package com.abdeveloper.library;

/** One checkable entry of a MultiSelectDialog. */
public class MultiSelectModel {

    final Integer id;
    final String name;

    public MultiSelectModel(Integer id, String name) {
        this.id = id;
        this.name = name;
    }
}
