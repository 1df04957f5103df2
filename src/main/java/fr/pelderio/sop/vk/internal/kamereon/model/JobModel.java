package fr.pelderio.sop.vk.internal.kamereon.model;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * A server-side job; its resource id is polled until the job's result comes back instead of it.
 */
@JsonApi(type = "job")
public class JobModel extends Resource {
    public String state;
}
