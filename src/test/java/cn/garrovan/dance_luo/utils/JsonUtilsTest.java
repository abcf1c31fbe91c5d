/*
 * Unit tests for JsonUtils' parsers on sparse server answers: null lists, teams without a picture,
 * and team keys missing from a member answer.
 */
package cn.garrovan.dance_luo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.garrovan.dance_luo.bean.OtherTeamDate;
import cn.garrovan.dance_luo.bean.RememberData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

	@Test
	public void anAnswerWithoutItsListGivesAnEmptyList() throws Exception {
		// A null list, a null picture array and a null answer object each parse to an empty list
		// rather than failing.
		assertTrue(new JsonUtils().jsonTeamDate(new JSONObject("{\"count\":3,\"pagecount\":1,\"list\":null}")).isEmpty());
		assertTrue(JsonUtils.jsonMyTeam(new JSONObject("{\"picture\":null}")).isEmpty());
		assertTrue(JsonUtils.jsonMember(null).isEmpty());
	}

	@Test
	public void aTeamWithoutPictureGetsNoUrlAndNoPraise() throws Exception {
		String team = "\"id\":\"7\",\"uid\":\"1\",\"name\":\"n\",\"dance\":\"d\",\"longitude\":\"1\",\"latitude\":\"2\","
				+ "\"add_time\":\"t\",\"status\":\"1\"";
		// Of three teams, only the two with picture keys are kept; an empty picture_id blanks the
		// URL and zeroes the praise, whatever the answer carries.
		List<OtherTeamDate> teams = new JsonUtils().jsonOtherTeamDate(new JSONArray("[{" + team
				+ ",\"picture_id\":\"\",\"picture_url\":\"ignored\",\"praise\":9,\"is_praise\":0},{" + team
				+ ",\"picture_id\":\"5\",\"picture_url\":\"http://p/5\",\"praise\":2,\"is_praise\":1},{" + team + "}]"));
		assertEquals(2, teams.size());
		assertEquals("", teams.get(0).getPicture_url());
		assertEquals(0, teams.get(0).getPraise());
		assertEquals("5", teams.get(1).getPicture_id());
		assertEquals(2, teams.get(1).getPraise());
		assertEquals(1, teams.get(1).getIs_praise());
	}

	@Test
	public void missingTeamKeysKeepTheirDefaultsAndEachMemberCarriesTheTeam() throws Exception {
		// The name is null and no lead is given: the name stays null and the lead keeps its
		// default 无, while each member row repeats people_number and my_ranking.
		List<RememberData> members = JsonUtils.jsonMember(new JSONObject("{\"name\":null,\"people_number\":2,"
				+ "\"my_ranking\":\"2\",\"member\":[{\"uid\":3,\"team_id\":7,\"nickname\":\"a\",\"sum_energy\":\"9\"},"
				+ "{\"uid\":4,\"team_id\":7,\"nickname\":\"b\",\"sum_energy\":\"1\"}]}"));
		assertEquals(2, members.size());
		assertNull(members.get(0).getName());
		assertEquals("无", members.get(0).getLead());
		assertEquals("2", members.get(1).getMy_ranking());
		assertEquals(2, members.get(1).getPeople_num());
		assertEquals(4, members.get(1).getId());
		assertEquals("b", members.get(1).getNickname());
	}
}
