package ru.pribenia.offroadnavigator;

/**
 * One point type as TypesActivity lists it: its name, its marker icon and its type id.
 */
class PointType {
    private final String name;
    private final int image;
    private final String type;

    PointType(String name, int image, String type) {
        this.name = name;
        this.image = image;
        this.type = type;
    }

    String getName() {
        return name;
    }

    int getImage() {
        return image;
    }

    String getType() {
        return type;
    }
}
