// Stand-in for androidx.navigation.ui's AppBarConfiguration, which cannot be used here: the served androidx versions take androidx types, this app uses the support library 28.
package androidx.navigation.ui;

import java.util.HashSet;
import java.util.Set;

public final class AppBarConfiguration {

    private final Set<Integer> topLevelDestinations;

    private AppBarConfiguration(Set<Integer> topLevelDestinations) {
        this.topLevelDestinations = topLevelDestinations;
    }

    public Set<Integer> getTopLevelDestinations() {
        return topLevelDestinations;
    }

    public static final class Builder {
        private final Set<Integer> ids = new HashSet<>();

        public Builder(int... topLevelDestinationIds) {
            for (int id : topLevelDestinationIds) {
                ids.add(id);
            }
        }

        public AppBarConfiguration build() {
            return new AppBarConfiguration(ids);
        }
    }
}
