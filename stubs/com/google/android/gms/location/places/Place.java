// Stand-in for Play services' Place (com.google.android.gms.location.places, not served): a place
// named from an android.location.Address.
package com.google.android.gms.location.places;

public class Place {
    private final CharSequence name;

    Place(CharSequence name) {
        this.name = name;
    }

    public CharSequence getName() {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
