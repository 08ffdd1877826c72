/*
 * Estimates energy burned per minute from heart rate and personal data.
 * calcFoodCalPerMinFromHeartrateBpm picks one of two branches. Above 64% of maximum heart rate it
 * uses a sex-specific regression on heart rate, weight in pounds and age. At or below that point
 * it takes a resting estimate: calcBmr feeds calcCaloriesPerDay, and the daily total is spread
 * over the day's minutes. The IUserInfo overload just pulls the seven inputs from a user profile
 * and delegates.
 */
package com.ralrevio.common.datatypes;

public class CalorieHelper {

    public enum Lifestyle {
        sedentary(0),
        lightly_activity(1),
        moderatetely_active(2),
        very_active(3),
        extra_active(4);

        final int code;

        Lifestyle(int aCode) {
            code = aCode;
        }

        /**
         * Linear search over the constants; an unknown code returns null, and passing that null on
         * to calcCaloriesPerDay makes its switch throw NullPointerException.
         */
        public static Lifestyle fromCode(int code) {
            for (Lifestyle t : values()) {
                if (t.getCode() == code) {
                    return t;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }

    ;

    public static double calcBmr(boolean male, double weightKg, double heightCm, double ageYears) {
        // Example, male, 70 kg, 175 cm, 30 years: 66 + 959 + 875 - 204 = 1696.
        return male ? 66.0 + (13.7 * weightKg) + (5.0 * heightCm) - (6.8 * ageYears) : 655.0 + (9.6 * weightKg) + (1.8 * heightCm) - (4.7 * ageYears);
    }

    /**
     * Scales the BMR by an activity multiplier, e.g. sedentary 1696 * 1.2 = 2035.2; the default
     * branch is reached by no current constant.
     */
    public static double calcCaloriesPerDay(Lifestyle level, double BMR) {
        switch (level) {
            case sedentary:
                return 1.2 * BMR;
            case lightly_activity:
                return 1.375 * BMR;
            case moderatetely_active:
                return 1.55 * BMR;
            case very_active:
                return 1.725 * BMR;
            case extra_active:
                return 1.9 * BMR;
            default:
                throw new AssertionError();
        }
    }

    public static double calcFoodCalPerMinFromHeartrateBpm(double currentHeartrateBpm, double maxHeartrateBpm, boolean male, double weightKg, double heightCm,
                                                           double ageYears, CalorieHelper.Lifestyle lifestyle) {

        // With a maximum of 190 bpm the threshold is 121.6, so 120 bpm takes the resting branch
        // and 125 bpm the regression.
        if (currentHeartrateBpm > 0.64 * maxHeartrateBpm) {

            double weightinLbs = 2.20462262 * weightKg;
            // Math.abs keeps the regression from returning a negative rate when its constant term
            // outweighs a low heart rate.
            if (male)
                return Math.abs(((0.6309 * currentHeartrateBpm) + (0.09036 * weightinLbs) + (0.2017 * ageYears) - 55.0969) / 4.184);
            else
                return Math.abs(((0.4472 * currentHeartrateBpm) - (0.05741 * weightinLbs) + (0.074 * ageYears) - 20.4022) / 4.184);

        } else {

            double caloriesPerDay = calcCaloriesPerDay(lifestyle, calcBmr(male, weightKg, heightCm, ageYears));
            // 1440 is the minutes in a day, so 2035.2 per day gives about 1.41 per minute.
            return caloriesPerDay / 1440.0;
        }
    }

    public static double calcFoodCalPerMinFromHeartrateBpm(double heartrateBpm, IUserInfo userInfo) {

        return calcFoodCalPerMinFromHeartrateBpm(
                heartrateBpm,
                userInfo.getHrMax(),
                userInfo.isMale(),
                userInfo.getWeight().asKg(),
                userInfo.getHeight().asCm(),
                userInfo.getAgeYears(),
                userInfo.getLifestyle());

    }
}
