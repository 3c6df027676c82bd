package ru.nortetia.sagittarius;

import java.util.Date;

public class PlanetaryHour {

	int planet; // планета
	int start; // время в секундах от начала суток
	int finish; // время в секундах от начала суток

	/**
	 * Start and finish are seconds from midnight. Values of one day or more are wrapped once, so a
	 * night hour may have start > finish.
	 */
	public PlanetaryHour(int planet, int start, int finish) {
		this.planet = planet;
		this.start = start;
		this.finish = finish;
		if (this.start >= 24 * 3600)
			this.start = this.start - 24 * 3600;
		if (this.finish >= 24 * 3600)
			this.finish = this.finish - 24 * 3600;
	}

	/**
	 * Возвращает массив рабочих часов для указанной даты
	 *
	 * @param date - дата
	 * @return - массив рабочих часов
	 */
	public static PlanetaryHour[] getPlanetHours(Date date) {
		int[] times = AstroCalendar.getSunRiseSet(date);

		int start = times[0]; // время восхода солнца
		int finish = times[1]; // время захода солнца

		// получение первой п.часа дня
		int period = (finish-start)/12;
		PlanetaryHour[] ph = new PlanetaryHour[24];
		int planet = planetByDayOfWeek(date); // первая п.час
		for (int i=0; i<12; i++) { // 12 первых часов
			PlanetaryHour p = new PlanetaryHour(planet, start, start + period);
			ph[i] = p;
			start = start + period;
			planet = nextPlanetByStar(planet);
		}

		// получение вторых 12 часов
		Date nextDate = new Date(date.getTime() + 24 * 3600 * 1000);
		times = AstroCalendar.getSunRiseSet(nextDate);
		start = finish;
		// The next sunrise is shifted by one day so finish > start. Sunset 72000 and sunrise 14400
		// give (100800 - 72000)/12 = 2400 s per night hour.
		finish = times[0] + 24 * 3600;
		period = (finish-start)/12;

		for (int i=12; i<24; i++) {
			PlanetaryHour p = new PlanetaryHour(planet, start, start + period);
			ph[i] = p;
			start = start + period;
			planet = nextPlanetByStar(planet);
		}

		return ph;
	}

	/**
	 * по номеру дня недели возвращает первую планету рабочих часов
	 *
	 * @param date - текущая дата
	 * @return - номер планеты
	 */
	private static int planetByDayOfWeek(Date date) {

		// getDay() counts 0 = Sunday to 6 = Saturday, in local time.
		switch (date.getDay()) {
			case 0:
				return 4; // Солнце
			case 1:
				return 7; // Луна
			case 2:
				return 3; // Марс
			case 3:
				return 6; // Меркурий
			case 4:
				return 2; // Юпитер
			case 5:
				return 5; // Венера
			case 6:
				return 1; // Сатурн
		}

		return 4;
	}

	/**
	 * Возвращает следующую планету, заданную порядком расположения звезд
	 *
	 * @param p - курр.планета
	 * @return - следующая планета
	 */
	private static int nextPlanetByStar(int p) {
		// Cycles 1 through 7 and back to 1; any other value yields 4.
		switch (p) {
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			case 4:
				return 5;
			case 5:
				return 6;
			case 6:
				return 7;
			case 7:
				return 1;
		}
		return 4;
	}

	/**
	 * Возвращает true, если данное планетное время - текущее
	 *
	 * @return true, если данное планетное время - текущее
	 */
	public boolean isCurrent() {
		Date today = new Date();
		// Only hours and minutes are counted, so the check works to the minute, and both ends are
		// inclusive.
		int currentTime = today.getHours()*60*60+today.getMinutes()*60;
		if (start > finish) // час переходит через полночь
			return (currentTime >= start || currentTime <= finish);
		return (currentTime >= start && currentTime <= finish);
	}

}
